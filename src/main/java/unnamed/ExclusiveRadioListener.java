package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Attached to the buttons of the channel filter list. Ensures only one selection 
 * is active at once by deselecting all other checkboxes when the specified one is activated.
 * Clears any text in the custom channel filter field and deselects the filterTag
 * checkbox. 
 */
class ExclusiveRadioListener implements ActionListener {
	
	/**
	 * Position of this listener's box in owner.channelBoxes; it must be a valid index into that
	 * array.
	 */
	final int index;
	final FrameOpenListener owner;
	
	ExclusiveRadioListener(FrameOpenListener owner, int index) {
		this.owner = owner;
		this.index = index;
	}

    /**
     * Acts only when the click left the box selected; unchecking a box changes nothing else, so no
     * channel box may end up selected.
     */
    @Override
    public void actionPerformed(ActionEvent e) {

    	int numBoxes = owner.channelBoxes.length;

    	// If clicked checkbox is selected
        if (owner.channelBoxes[index].isSelected()) {
        	
        	// Deselect all checkboxes that were not clicked
	        for (int i = 0; i < numBoxes; i++) {
	            // The clicked box is skipped so that its own new selection is kept.
	            if (i != index) {
	            	owner.channelBoxes[i].setSelected(false);
	           }
	        }
	        
	        // Clear custom filter text field
	        owner.customChannelField.setText("");
	       
	        // Deselect filterTag box
	        owner.filterTagBox.setSelected(false);
	    }
    }
    
}
