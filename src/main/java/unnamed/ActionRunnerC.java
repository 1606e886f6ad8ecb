package unnamed;

/**
 * Applies preset C on the event thread.
 */
class ActionRunnerC implements Runnable {
    final ActionListenerC listener;

    ActionRunnerC(ActionListenerC actionListenerC) {
		this.listener = actionListenerC;
	}

	public void run() {
        listener.owner.applyPresetC(true);
	}
}
