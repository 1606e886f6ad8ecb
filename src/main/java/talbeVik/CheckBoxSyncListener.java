package talbeVik;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Action listener for the sync-lock checkbox. Unlocking saves the current sync state and forces
 * sync on. Locking again restores the saved state.
 */
class CheckBoxSyncListener implements ActionListener {
	/** Reference to main {@code TalbeVik} instance for this listener. */
	final TalbeVik talbeVik;

	/**
	 * Creates a context binding for sync lock toggles.
	 *
	 * @param talbeVik the TalbeVik instance
	 */
	CheckBoxSyncListener(TalbeVik talbeVik) {
		this.talbeVik = talbeVik;
	}

	/**
	 * synclock check box
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		if (TalbeVik.syncLockCheck.isSelected()) {
			TalbeVik.syncCheck.setSelected(talbeVik.savedSyncState);
		} else {
			talbeVik.savedSyncState = TalbeVik.syncCheck.isSelected();
			TalbeVik.syncCheck.setSelected(true);
		}
	}
}
