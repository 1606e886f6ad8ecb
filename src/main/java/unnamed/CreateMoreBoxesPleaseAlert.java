package unnamed;

/**
 * Adds a notice to the output area asking for more area select boxes.
 */
class CreateMoreBoxesPleaseAlert implements Runnable {
	
	final TaskPanel panel;
	
	CreateMoreBoxesPleaseAlert(final TaskPanel p) {
		super();
		panel = p;
	}

	@Override
	public void run() {
	    TaskPanel.outputArea.append("create more area select boxes please..." + System.lineSeparator());
	}	
}
