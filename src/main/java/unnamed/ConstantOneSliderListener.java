package unnamed;

import talbeVik.TalbeVik;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Shows the B-G versus G-R constant, the slider value divided by 100, as the slider moves.
 */
class ConstantOneSliderListener implements ChangeListener {

	final TaskPanel panel;

	ConstantOneSliderListener(TaskPanel panel) {
		this.panel = panel;
	}

	@Override
	public void stateChanged(ChangeEvent e) {
		// Dividing by 100d keeps the fraction: position 125 gives 1.25, where integer division
		// would give 1.
		panel.constantOneLabel.setText("MAGENTA - GREEN: CONSTANT: " + TalbeVik.decimalFormat.format(panel.constantOneSlider.getValue() / 100d));
	}
}
