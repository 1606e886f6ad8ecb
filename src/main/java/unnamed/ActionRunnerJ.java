package unnamed;

/**
 * Applies preset J on the event thread.
 */
class ActionRunnerJ implements Runnable {
	final ActionListenerJ listener;

	ActionRunnerJ(ActionListenerJ actionListenerJ) {
		this.listener = actionListenerJ;
	}

	public void run() {
        this.listener.owner.applyPresetJ(true);
	}
}
