package unnamed;

/**
 * Applies preset D on the event thread.
 */
class ActionRunnerD implements Runnable {
	final ActionListenerD listener;

	ActionRunnerD(ActionListenerD actionListenerD) {
		this.listener = actionListenerD;
	}

	public void run() {
        listener.owner.applyPresetD(true);
	}
}
