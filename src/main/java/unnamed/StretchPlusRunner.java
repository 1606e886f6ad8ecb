package unnamed;

/**
 * Applies the stretch "+" step on the event thread.
 */
class StretchPlusRunner implements Runnable {
	final StretchPlusListener listener;

	StretchPlusRunner(StretchPlusListener plusListener) {
		this.listener = plusListener;
	}

	public void run() {
        // The true flag goes on unchanged to ControlPanel.stretchPlus.
        listener.owner.stretchPlus(true);
	}
}
