package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Attached to the buttons of the session filter list. Ensures only one selection 
 * is active at once by deselecting all other checkboxes when the specified one is activated.
 * Clears any text in the custom session filter field. 
 */
class RadioGroupListener implements ActionListener {
	
	/**
	 * Position of this listener's box in owner.sessionBoxes; it must be a valid index into that
	 * array.
	 */
	final int index;
	final FrameOpenListener owner;
	
	RadioGroupListener(FrameOpenListener owner, int index) {
		this.owner = owner;
		this.index = index;
	}

    /**
     * Acts only when the click left the box selected; unchecking it leaves the other boxes and the
     * custom field as they are.
     */
    @Override
    public void actionPerformed(ActionEvent e) {

    	int numBoxes = owner.sessionBoxes.length;

    	// If clicked checkbox is selected
        if (owner.sessionBoxes[index].isSelected()) {
        	
        	// Deselect all checkboxes that were not clicked
	        for (int i = 0; i < numBoxes; i++) {
	            // The clicked box is skipped so that its own new selection is kept.
	            if (i != index) {
	            	owner.sessionBoxes[i].setSelected(false);
	           }
	        }
	        
	        // Clear custom filter text field
	        owner.customSessionField.setText("");
	    }
    }
}
