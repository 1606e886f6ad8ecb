/*
 * Event-thread task that embeds the owning panel through attachPanel.
 */
package unnamed;

class AttachPanelTask implements Runnable {
	final ConsolePanel owner;

	AttachPanelTask(ConsolePanel consolePanel) {
		owner = consolePanel;
	}

	@Override
	public void run() {
		owner.attachPanel();
	}
}
