/*
 * Writes a slider's position, divided by 100, into the blue-yellow entry of the channel chosen in
 * the panel's channel combo and updates that channel's label.
 */
package unnamed;

import talbeVik.TalbeVik;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class ChannelThreeSliderListener implements ChangeListener {
	final ColorBalancePanel panel;
	
	ChannelThreeSliderListener(ColorBalancePanel panel) {
		this.panel = panel;
	}
	
	@Override
	public void stateChanged(ChangeEvent e) {
		JSlider sliderSet = (JSlider) e.getSource();

		// The condition holds whether or not the slider is still adjusting, so the value and label
		// change while dragging as well as on release.
		if ((!sliderSet.getValueIsAdjusting()) | (sliderSet.getValueIsAdjusting())) {
			int i = panel.channelCombo.getSelectedIndex();
			panel.blueYellowValues[i] = (double) sliderSet.getValue() / 100;

			panel.blueYellowValueLabels[i].setText(TalbeVik.valueFormat.format(panel.blueYellowValues[i]) + " ");
		}
	}

}
