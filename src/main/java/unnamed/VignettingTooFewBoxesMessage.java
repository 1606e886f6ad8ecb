/*
 * Runnable that asks the user, through the static output area of TaskPanel, to create more area
 * select boxes.
 */
package unnamed;

class VignettingTooFewBoxesMessage implements Runnable {
	
	final TaskPanel panel;
	
	VignettingTooFewBoxesMessage(final TaskPanel p) {
		super();
		panel = p;
	}

	@Override
	public void run() {
	    TaskPanel.outputArea.append("create more area select boxes please..." + System.lineSeparator());
	}	
}
