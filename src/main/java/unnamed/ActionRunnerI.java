package unnamed;

class ActionRunnerI implements Runnable {
	final ActionListenerI listener;

	ActionRunnerI(ActionListenerI actionListenerI) {
		this.listener = actionListenerI;
	}

	public void run() {
        listener.owner.applyPresetI(true);
	}
}
