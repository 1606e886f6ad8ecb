package unnamed;

/**
 * Adds a notice to the output area saying a calculation is already in progress.
 */
class AlreadyCalculatingReminder implements Runnable {
	
	final TaskPanel panel;
	
	AlreadyCalculatingReminder(final TaskPanel p) {
		super();
		panel = p;
	}

	@Override
	public void run() {
	    TaskPanel.outputArea.append("already calculating... please wait..."  + System.lineSeparator());
	}	
}
