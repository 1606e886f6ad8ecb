package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

// Deselects the "FILTER" header tag box and the "all channels" box when a channel box gets selected

class ChannelSelectListener implements ActionListener{
		
		final int index;
		/**
		 * This listener is only attached for non-light frames, where allChannelsBox always exists.
		 */
		final FrameOpenListener myParent;
		
		ChannelSelectListener(FrameOpenListener i, int boxindex) {
			this.myParent=i;
			this.index=boxindex;
		
		}
		
		@Override
		public void actionPerformed(ActionEvent event) {

			// Only selecting a box clears the other choices. Deselecting a box leaves them as they
			// are.
			if (myParent.channelBoxes[index].isSelected()) {

				myParent.filterTagBox.setSelected(false);
				myParent.allChannelsBox.setSelected(false);

			} 
		}
	}
