package unnamed;

import talbeVik.TalbeVik;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Shows the star rejection kappa, the slider value divided by 100, as the slider moves.
 */
class KappaSliderListener implements ChangeListener {

	final TaskPanel panel;

	KappaSliderListener(TaskPanel panel) {
		this.panel = panel;
	}

	@Override
	public void stateChanged(ChangeEvent e) {
		// A slider value of 150 shows as a kappa of 1.5, in the shared decimal format.
		panel.kappaLabel.setText("STAR REJECTION KAPPA: " + TalbeVik.decimalFormat.format(panel.starRejectionSlider.getValue() / 100d));
	}
}
