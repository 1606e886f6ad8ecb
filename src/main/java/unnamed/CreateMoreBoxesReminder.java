package unnamed;

/**
 * Adds a notice to the output area asking for more area select boxes.
 */
class CreateMoreBoxesReminder implements Runnable {
	
	final TaskPanel panel;
	
	CreateMoreBoxesReminder(final TaskPanel p) {
		super();
		panel= p;
	}

	@Override
	public void run() {
	    TaskPanel.outputArea.append("please create more area select boxes" + System.lineSeparator());
	}
	
}
