package unnamed;

/**
 * Takes the released task panel away and restores the console card and the frame list.
 */
class PanelReleasedUpdate implements Runnable {

	final TaskPanel owner;

	PanelReleasedUpdate(TaskPanel owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		// This task only defers detachFromViewer to the thread that runs it.
		owner.detachFromViewer();
	}
}
