package unnamed;

import talbeVik.TalbeVik;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Shows the blue-red value, the slider value divided by 100, as the slider moves.
 */
class BlueRedSliderListener implements ChangeListener {

	final TaskPanel panel;

	BlueRedSliderListener(TaskPanel panel) {
		this.panel = panel;
	}

	@Override
	public void stateChanged(ChangeEvent e) {
		// For example, a slider value of 150 is shown as 1.5 in decimalFormat's style.
		panel.blueRedLabel.setText("BLUE - RED: " + TalbeVik.decimalFormat.format(panel.blueRedSlider.getValue() / 100d));
	}
}
