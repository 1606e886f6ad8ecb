/*
 * Keeps the channel dialog consistent from the tag side: checking the FILTER tag box unchecks
 * every channel box and the all-channels box, and empties the custom channel field.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

// Clears the other channel choices when the "FILTER" header tag box gets selected

class FilterTagListener implements ActionListener{
	
	final FrameOpenListener myParent;
	
	FilterTagListener(FrameOpenListener i) {
		this.myParent=i;
	}
	
	@Override
	public void actionPerformed(ActionEvent event) {
				
		if (myParent.filterTagBox.isSelected()) {
		
			
			int numFalse = myParent.channelBoxes.length;
		
			for (int i=0; i<numFalse;i++){
				myParent.channelBoxes[i].setSelected(false);
			}
				
			myParent.customChannelField.setText("");
			
			// Light frames get no all-channels box, so this field is null while their dialog is
			// open.
			if (myParent.allChannelsBox != null) {
				myParent.allChannelsBox.setSelected(false);
			}

		} 
	}
}
