/*
 * Keeps the channel dialog consistent: checking the all-channels box unchecks the FILTER tag box
 * and every channel box and empties the custom channel field.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

// Clears the other channel choices when the "all channels" box gets selected

class AllChannelsListener implements ActionListener{
		
		/**
		 * Read on each event, so it sees the boxes of whichever dialog the parent currently has
		 * open.
		 */
		final FrameOpenListener myParent;
		
		AllChannelsListener(FrameOpenListener i) {
			this.myParent=i;
			
		}
		
		@Override
		public void actionPerformed(ActionEvent event) {

			if (myParent.allChannelsBox.isSelected()) {

				myParent.filterTagBox.setSelected(false);
				
				int numFalse = myParent.channelBoxes.length;
				
				for (int i=0; i<numFalse;i++){
					myParent.channelBoxes[i].setSelected(false);
				}
				
				myParent.customChannelField.setText("");
				
			}
		}
	}
