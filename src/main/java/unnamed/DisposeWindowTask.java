/*
 * Used without a console: disposes the owner's frame on the event thread if it exists, then clears
 * it.
 */
package unnamed;

class DisposeWindowTask implements Runnable {
	final ConsolePanel owner;

	DisposeWindowTask(ConsolePanel consolePanel) {
		owner = consolePanel;
	}

	@Override
	public void run() {
		if (owner.frame != null) {
			owner.frame.dispose();
			owner.frame = null;
		}
	}
}
