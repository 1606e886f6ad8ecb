/*
 * Shows the frame currently picked in the matcher's frameChooser in its info area, under a
 * "Selected Bad Pixel Map" heading and a blank line.
 */
package unnamed;

class SelectedBadPixelMapListener implements java.awt.event.ActionListener {
	final MasterCalibrationFrameMatcher owner;
	SelectedBadPixelMapListener(MasterCalibrationFrameMatcher owner){
		this.owner = owner;
	}
	@Override
	public void actionPerformed(java.awt.event.ActionEvent e) {
	    owner.selectionInfoArea.setText("Selected Bad Pixel Map: " + System.lineSeparator()
		    + System.lineSeparator() + (String) owner.frameChooser.getItemAt(owner.frameChooser.getSelectedIndex()));
	}
    }
