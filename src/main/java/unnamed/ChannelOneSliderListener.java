/*
 * Writes a slider's position, divided by 100, into the red-cyan entry of the channel chosen in the
 * panel's channel combo and updates that channel's label with the value format.
 */
package unnamed;

import talbeVik.TalbeVik;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class ChannelOneSliderListener implements ChangeListener {
	final ColorBalancePanel panel;
	
	ChannelOneSliderListener(ColorBalancePanel panel) {
		this.panel = panel;
	}
	
	@Override
	public void stateChanged(ChangeEvent e) {
		JSlider sliderSet = (JSlider) e.getSource();

		if ((!sliderSet.getValueIsAdjusting()) | (sliderSet.getValueIsAdjusting())) {
			int i = panel.channelCombo.getSelectedIndex();
			// The double cast keeps the fraction: a slider value of 25 stores 0.25 rather than 0.
			panel.redCyanValues[i] = (double) sliderSet.getValue() / 100;

			panel.redCyanValueLabels[i].setText(TalbeVik.valueFormat.format(panel.redCyanValues[i]) + " ");
		}
	}

}
