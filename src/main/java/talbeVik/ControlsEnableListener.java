package talbeVik;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Change listener that keeps the stretch and neutralize sliders and spinners enabled only while
 * stretchEnabledBox is selected. All four controls are always switched together.
 */
class ControlsEnableListener implements ChangeListener {
	/** Reference to main {@code TalbeVik} instance for this listener. */
	final TalbeVik talbeVik;

	/**
	 * Creates a context binding for control enable toggles.
	 *
	 * @param talbeVik the TalbeVik instance
	 */
	ControlsEnableListener(TalbeVik talbeVik) {
		this.talbeVik = talbeVik;
	}

	/**
	 * enables the dependent controls while the checkbox is selected
	 */
	@Override
	public void stateChanged(ChangeEvent e) {
		if (TalbeVik.stretchEnabledBox.isSelected()) {
			TalbeVik.stretchSlider.setEnabled(true);
			TalbeVik.stretchSpinner.setEnabled(true);
			TalbeVik.neutralizeSlider.setEnabled(true);
			TalbeVik.neutralizeSpinner.setEnabled(true);
		} else {
			TalbeVik.stretchSlider.setEnabled(false);
			TalbeVik.stretchSpinner.setEnabled(false);
			TalbeVik.neutralizeSlider.setEnabled(false);
			TalbeVik.neutralizeSpinner.setEnabled(false);
		}
	}
}
