package unnamed;

/**
 * Disposes the file name panel's window on the event thread and drops the reference to it.
 */
class CloseWindowTask implements Runnable {

	final FilterNamePanel panel;

	CloseWindowTask(FilterNamePanel panel) {
		this.panel = panel;
	}

	@Override
	public void run() {
		panel.frame.dispose();
		// The frame is cleared after dispose, so a second run of this task finds it null.
		panel.frame = null;
	}
}
