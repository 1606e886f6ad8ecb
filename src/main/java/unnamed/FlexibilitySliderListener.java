package unnamed;

import talbeVik.TalbeVik;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Shows the light pollution model flexibility as the slider moves.
 */
class FlexibilitySliderListener implements ChangeListener {

	final TaskPanel panel;

	FlexibilitySliderListener(TaskPanel panel) {
		this.panel = panel;
	}

	@Override
	public void stateChanged(ChangeEvent e) {
		// Runs on every change, including while the knob is dragged, so the label follows the
		// slider.
		panel.flexibilityLabel.setText("FLEXIBILITY : " + TalbeVik.integerFormat.format(panel.flexibilitySlider.getValue()));
	}
}
