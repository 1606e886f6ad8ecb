/*
 * Runs finishPanel for a framed panel, then sets the guiReady flag that stop checks.
 */
package unnamed;

class FinishPanelTask implements Runnable {
	final ConsolePanel owner;

	FinishPanelTask(ConsolePanel consolePanel) {
		owner = consolePanel;
	}

	@Override
	public void run() {
		owner.finishPanel();
		owner.guiReady = true;
	}
}
