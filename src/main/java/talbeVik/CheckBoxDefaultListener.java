package talbeVik;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Action listener that forces the sync checkbox back on whenever sync lock is not selected. While
 * the lock is selected, the click is left as is.
 */
class CheckBoxDefaultListener implements ActionListener {
	/** Reference to main {@code TalbeVik} instance for this listener. */
	final TalbeVik talbeVik;

	/**
	 * Creates a context binding for sync default toggles.
	 *
	 * @param talbeVik the TalbeVik instance
	 */
	CheckBoxDefaultListener(TalbeVik talbeVik) {
		this.talbeVik = talbeVik;
	}

	/**
	 * setting the default check box
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		if (!TalbeVik.syncLockCheck.isSelected()) {
			TalbeVik.syncCheck.setSelected(true);
		}
	}
}
