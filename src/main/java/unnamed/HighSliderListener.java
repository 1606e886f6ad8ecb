/*
 * Stores each slider move, divided by 10000, as the high value of the channel chosen in the combo
 * box and shows it in that channel's label.
 */
package unnamed;

import talbeVik.TalbeVik;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class HighSliderListener implements ChangeListener {
	final ColorBalancePanel panel;
	
	HighSliderListener(ColorBalancePanel panel) {
		this.panel = panel;
	}
	
	@Override
	public void stateChanged(ChangeEvent e) {
		JSlider sliderSet = (JSlider) e.getSource();

		if ((!sliderSet.getValueIsAdjusting()) | (sliderSet.getValueIsAdjusting())) {
			int i = panel.channelCombo.getSelectedIndex();
			// For example, 2500 gives 0.25.
			panel.highValues[i] = (double) sliderSet.getValue() / 10000;

			panel.highValueLabels[i].setText(TalbeVik.preciseFormat.format(panel.highValues[i]) + " ");
		}
	}

}
