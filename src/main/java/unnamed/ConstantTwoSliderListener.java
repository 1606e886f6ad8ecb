package unnamed;

import talbeVik.TalbeVik;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Shows the B-R versus G-R constant, the slider value divided by 100, as the slider moves.
 */
class ConstantTwoSliderListener implements ChangeListener {

	final TaskPanel panel;

	ConstantTwoSliderListener(TaskPanel panel) {
		this.panel = panel;
	}

	@Override
	public void stateChanged(ChangeEvent e) {
		// The 100d divisor forces floating division, so position -37 yields -0.37 rather than 0.
		panel.constantTwoLabel.setText("MAGENTA - GREEN: CONSTANT: " + TalbeVik.decimalFormat.format(panel.constantTwoSlider.getValue() / 100d));
	}
}
