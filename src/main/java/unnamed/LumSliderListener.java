/*
 * Sets the luminance of the channel selected in channelCombo from the slider and shows it as a
 * percent in that channel's label.
 */
package unnamed;

import talbeVik.TalbeVik;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class LumSliderListener implements ChangeListener {
	final ColorBalancePanel panel;
	
	LumSliderListener(ColorBalancePanel panel) {
		this.panel = panel;
	}
	
	@Override
	public void stateChanged(ChangeEvent e) {
		JSlider sliderSet = (JSlider) e.getSource();

		// This holds on every event, so values update while dragging too.
		if ((!sliderSet.getValueIsAdjusting()) | (sliderSet.getValueIsAdjusting())) {
			int i = panel.channelCombo.getSelectedIndex();
			// Example: slider value 1250 stores 1.25, passed to percentFormat as 125.
			panel.lumValues[i] = (double) sliderSet.getValue() / 1000;

			panel.lumValueLabels[i].setText(TalbeVik.percentFormat.format((panel.lumValues[i] * 100)) + " ");
		}
	}

}
