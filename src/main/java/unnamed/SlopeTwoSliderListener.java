package unnamed;

import talbeVik.TalbeVik;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Shows the B-R versus G-R slope, the slider value divided by 100, as the slider moves.
 */
class SlopeTwoSliderListener implements ChangeListener {

	final TaskPanel panel;

	SlopeTwoSliderListener(TaskPanel panel) {
		this.panel = panel;
	}

	@Override
	public void stateChanged(ChangeEvent e) {
		// The slider holds the slope times 100, so 125 shows 1.25; dividing by 100d keeps the
		// fraction.
		panel.slopeTwoLabel.setText("SLOPE: " + TalbeVik.decimalFormat.format(panel.slopeTwoSlider.getValue() / 100d));
	}
}
