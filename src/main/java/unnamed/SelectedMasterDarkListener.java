/*
 * Writes the frame picked in the matcher's frameChooser into its info area, under a heading chosen
 * by the kind string fixed at construction. Kinds are compared by equals against
 * TalbeVik.frameKinds entries 0 and 1.
 */
package unnamed;

import talbeVik.TalbeVik;

class SelectedMasterDarkListener implements java.awt.event.ActionListener {
	/**
	 * Compared on each event, so it must be non-null.
	 */
	final String kind;
	final MasterCalibrationFrameMatcher owner;
	SelectedMasterDarkListener(MasterCalibrationFrameMatcher owner, String kind){
		this.owner = owner;
		this.kind = kind;
	}
	@Override
	public void actionPerformed(java.awt.event.ActionEvent e) {
	    // master dark
	    if (kind.equals(TalbeVik.frameKinds[0])) {
		owner.selectionInfoArea.setText("Selected MasterDark: " + System.lineSeparator() + System.lineSeparator()
			+ (String) owner.frameChooser.getItemAt(owner.frameChooser.getSelectedIndex()));
	    }
	    // master dark flat
	    else {
		// A kind that matches neither entry leaves the info area unchanged.
		if (kind.equals(TalbeVik.frameKinds[1])) {
		    owner.selectionInfoArea.setText("Selected MasterDarkFlat: " + System.lineSeparator()
			    + System.lineSeparator()
			    + (String) owner.frameChooser.getItemAt(owner.frameChooser.getSelectedIndex()));
		}
	    }
	}
    }
