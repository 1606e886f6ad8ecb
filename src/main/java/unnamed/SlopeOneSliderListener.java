package unnamed;

import talbeVik.TalbeVik;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Shows the B-G versus G-R slope, the slider value divided by 100, as the slider moves.
 */
class SlopeOneSliderListener implements ChangeListener {

	final TaskPanel panel;

	SlopeOneSliderListener(TaskPanel panel) {
		this.panel = panel;
	}

	@Override
	public void stateChanged(ChangeEvent e) {
		// The slider holds the slope times 100, so 125 shows 1.25; dividing by 100d keeps the
		// fraction.
		panel.slopeOneLabel.setText("SLOPE: " + TalbeVik.decimalFormat.format(panel.slopeOneSlider.getValue() / 100d));
	}
}
