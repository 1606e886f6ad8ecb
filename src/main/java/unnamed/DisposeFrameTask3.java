/*
 * Event-thread task that disposes the owner's frame, if one exists, and clears the reference.
 */
package unnamed;

class DisposeFrameTask3 implements Runnable {
	final ConsolePanel owner;

	DisposeFrameTask3(ConsolePanel consolePanel) {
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
