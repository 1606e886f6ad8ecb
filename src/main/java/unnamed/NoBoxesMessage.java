/*
 * Runnable that appends a notice that no area select boxes remain to remove.
 */
package unnamed;

class NoBoxesMessage implements Runnable {
	
	final TaskPanel panel;
	
	NoBoxesMessage(final TaskPanel p) {
		super();
		panel = p;
	}
	
	@Override
	public void run() {
        TaskPanel.outputArea.append("no area select boxes left to remove");
	}

}
