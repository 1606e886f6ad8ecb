/*
 * Shows the frame currently picked in the matcher's frameChooser in its info area, under a
 * "Selected MasterBias" heading and a blank line.
 */
package unnamed;

class SelectedMasterBiasListener implements java.awt.event.ActionListener {
	final MasterCalibrationFrameMatcher owner;
	SelectedMasterBiasListener(MasterCalibrationFrameMatcher owner){
		this.owner = owner;
	}
	@Override
	public void actionPerformed(java.awt.event.ActionEvent e) {
	    owner.selectionInfoArea.setText("Selected MasterBias: " + System.lineSeparator() + System.lineSeparator()
		    + (String) owner.frameChooser.getItemAt(owner.frameChooser.getSelectedIndex()));
	}
    }
