package unnamed;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

/**
 * Deselects all channel checkboxes and the filterTag box whenever
 * a key is typed.
 */
class ClearSelectionKeyListener implements KeyListener {
	
	/**
	 * Its channel boxes and filterTag box are cleared on each typed key.
	 */
	final FrameOpenListener owner;

	ClearSelectionKeyListener(FrameOpenListener owner) {
		this.owner = owner;
	}
	
	/**
	 * Typing a custom channel filter overrides any list choice, so every box is cleared, not only
	 * the selected one.
	 */
	@Override
	public void keyTyped(KeyEvent ke) {

		// Deselect all filter list checkboxes
	    int numBoxes = owner.channelBoxes.length;
	    for (int i = 0; i < numBoxes; i++) {
	    	owner.channelBoxes[i].setSelected(false);
	    }

	    // Deselect filterTag box
	    owner.filterTagBox.setSelected(false);
	}    
	
	/**
	 * Only typed characters clear the boxes; key presses alone do nothing.
	 */
	@Override
	public void keyPressed(KeyEvent ke) {}
	@Override
	public void keyReleased(KeyEvent ke) {}
}
