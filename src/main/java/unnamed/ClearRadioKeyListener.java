package unnamed;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

/**
 * Deselects all session checkboxes whenever a key is typed.
 */
class ClearRadioKeyListener implements KeyListener {
	
	/**
	 * Its session boxes are cleared on each typed key.
	 */
	final FrameOpenListener owner;

	ClearRadioKeyListener(FrameOpenListener owner) { 
		this.owner = owner;
	}

	/**
	 * Typing a custom session filter overrides any list choice, so every session box is cleared.
	 */
	@Override
	public void keyTyped(KeyEvent ke) {

		// Deselect all session filter checkboxes
	    int numBoxes = owner.sessionBoxes.length;
	    for (int i = 0; i < numBoxes; i++) {
	    	owner.sessionBoxes[i].setSelected(false);
	   }
	}
	
    /**
     * Only typed characters clear the boxes; key presses alone do nothing.
     */
    @Override
    public void keyPressed(KeyEvent ke) {}
    @Override
    public void keyReleased(KeyEvent ke) {}
}
