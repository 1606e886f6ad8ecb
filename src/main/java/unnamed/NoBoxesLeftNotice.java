package unnamed;

/**
 * Adds a notice that there are no boxes left to remove; no line separator is appended.
 */
class NoBoxesLeftNotice implements Runnable {
	
	final TaskPanel panel;
	
	NoBoxesLeftNotice(final TaskPanel p) {
		super();
		panel = p;
	}
	
	@Override
	public void run() {
        TaskPanel.outputArea.append("no area select boxes left to remove");
	}

}
