/*
 * Event-thread task that builds and shows the owner's separate frame.
 */
package unnamed;

class ShowFrameTask2 implements Runnable {
	final ConsolePanel owner;

	ShowFrameTask2(ConsolePanel consolePanel) {
		owner = consolePanel;
	}

	@Override
	public void run() {
		owner.createFrame();
	}
}
