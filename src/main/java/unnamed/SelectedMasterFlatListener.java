/*
 * Shows the frame currently picked in the matcher's frameChooser in its info area, under a
 * "Selected MasterFlat" heading and a blank line.
 */
package unnamed;

class SelectedMasterFlatListener implements java.awt.event.ActionListener {
	final MasterCalibrationFrameMatcher owner;
	SelectedMasterFlatListener(MasterCalibrationFrameMatcher owner){
		this.owner = owner;
	}
	@Override
	public void actionPerformed(java.awt.event.ActionEvent e) {
	    owner.selectionInfoArea.setText("Selected MasterFlat: " + System.lineSeparator() + System.lineSeparator()
		    + (String) owner.frameChooser.getItemAt(owner.frameChooser.getSelectedIndex()));
	}
    }
