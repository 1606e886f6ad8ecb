package talbeVik;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import unnamed.WorkerPools;

/**
 * Action listener for the refresh checkbox. As written, both branches set refreshFlag to true, so
 * the checkbox state does not change the result.
 */
class FlagToggleListener implements ActionListener {
	/** Reference to main {@code TalbeVik} instance for this listener. */
	final TalbeVik talbeVik;

	/**
	 * Creates a context binding for filter flag toggles.
	 *
	 * @param talbeVik the TalbeVik instance
	 */
	FlagToggleListener(TalbeVik talbeVik) {
		this.talbeVik = talbeVik;
	}

	/**
	 * sets the refresh flag whenever the checkbox is toggled
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		if (TalbeVik.refreshCheck.isSelected()) {
			WorkerPools.refreshFlag = true;
		} else {
			WorkerPools.refreshFlag = true;
		}
	}
}
