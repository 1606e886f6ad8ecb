package unnamed;

/**
 * Puts the task panel in place of the console card, on the event thread.
 */
class ShowTaskPanel implements Runnable {

	final TaskPanel owner;

	ShowTaskPanel(TaskPanel owner) {
		this.owner = owner;
	}

	/**
	 * Does nothing until run; hand it to the event thread to swap the card.
	 */
	@Override
	public void run() {
		owner.attachToViewer();
	}
}
