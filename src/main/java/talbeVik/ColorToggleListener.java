package talbeVik;

import java.awt.Color;

import javax.swing.JLabel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Change listener that enables the percent slider while percentCheck is selected. The checkbox and
 * label turn light cyan when it is on and blue when it is off.
 */
class ColorToggleListener implements ChangeListener {
	/** Reference to main {@code TalbeVik} instance for this listener. */
	final TalbeVik talbeVik;
	/** Reference label recolored by this listener. */
	final JLabel percentLabel;

	/**
	 * Creates a context binding for color toggle changes.
	 *
	 * @param talbeVik the TalbeVik instance
	 * @param percentLabel        the label to recolor
	 */
	ColorToggleListener(TalbeVik talbeVik, JLabel percentLabel) {
		this.talbeVik = talbeVik;
		this.percentLabel = percentLabel;
	}

	/**
	 * enable the percent slider and recolor its controls when the checkbox changes
	 */
	@Override
	public void stateChanged(ChangeEvent e) {
		if (TalbeVik.percentCheck.isSelected()) {
			TalbeVik.percentCheck.setForeground(new Color(204, 255, 255));
			TalbeVik.percentSlider.setEnabled(true);
			percentLabel.setForeground(new Color(204, 255, 255));
		} else {
			TalbeVik.percentCheck.setForeground(new Color(0x33, 0x7f, 0xff));
			TalbeVik.percentSlider.setEnabled(false);
			percentLabel.setForeground(new Color(0x33, 0x7f, 0xff));
		}
	}
}
