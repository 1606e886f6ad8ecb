package talbeVik;

import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Change listener that shows the percent slider value on percentLabel. The condition is always
 * true, so the label also updates while the slider is being dragged. The value is multiplied by
 * 100 before formatting, so a slider value of 1 is formatted as 100.
 */
class PercentSliderListener implements ChangeListener {
	/** Reference to main {@code TalbeVik} instance for this listener. */
	final TalbeVik talbeVik;
	/** Reference label updated by this slider listener. */
	final JLabel percentLabel;

	/**
	 * Creates a context binding for the percent slider.
	 *
	 * @param talbeVik the TalbeVik instance
	 * @param percentLabel        the label to update
	 */
	PercentSliderListener(TalbeVik talbeVik, JLabel percentLabel) {
		this.talbeVik = talbeVik;
		this.percentLabel = percentLabel;
	}

	/**
	 * show percent value of slider
	 */
	@Override
	public void stateChanged(ChangeEvent e) {
		JSlider theSlider = (JSlider) e.getSource();
		if (theSlider.getValueIsAdjusting() || !theSlider.getValueIsAdjusting()) {
			int value = TalbeVik.percentSlider.getValue();
			percentLabel.setText(TalbeVik.percentFormat.format(value * 100));
		}
	}
}
