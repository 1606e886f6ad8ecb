package unnamed;

/**
 * Applies preset B on the event thread.
 */
class ActionRunnerB implements Runnable {
	final ActionListenerB listener;

	ActionRunnerB(ActionListenerB actionListenerB) {
		this.listener = actionListenerB;
	}

	public void run() {
        this.listener.owner.applyPresetB(true);
	}
}
