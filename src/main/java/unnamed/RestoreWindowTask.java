/*
 * Restores the main window for an embedded panel, then sets the guiReady flag that stop checks.
 */
package unnamed;

class RestoreWindowTask implements Runnable {
	final ConsolePanel owner;

	RestoreWindowTask(ConsolePanel consolePanel) {
		owner = consolePanel;
	}

	@Override
	public void run() {
		owner.restoreWindow();
		owner.guiReady = true;
	}
}
