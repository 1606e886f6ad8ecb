/*
 * Writes a slider's position, divided by 100, into the green-magenta entry of the channel chosen
 * in the panel's channel combo and updates that channel's label.
 */
package unnamed;

import talbeVik.TalbeVik;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class ChannelTwoSliderListener implements ChangeListener {
	final ColorBalancePanel panel;
	
	ChannelTwoSliderListener(ColorBalancePanel panel) {
		this.panel = panel;
	}
	
	@Override
	public void stateChanged(ChangeEvent e) {
		JSlider sliderSet = (JSlider) e.getSource();

		if ((!sliderSet.getValueIsAdjusting()) | (sliderSet.getValueIsAdjusting())) {
			// The combo index picks both the array slot and the label, so each array and label set
			// needs an entry for every combo item.
			int i = panel.channelCombo.getSelectedIndex();
			panel.greenMagentaValues[i] = (double) sliderSet.getValue() / 100;

			panel.greenMagentaValueLabels[i].setText(TalbeVik.valueFormat.format(panel.greenMagentaValues[i]) + " ");
		}
	}

}
