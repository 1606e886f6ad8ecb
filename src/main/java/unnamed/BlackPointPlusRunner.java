package unnamed;

/**
 * Applies the black point "+" step on the event thread.
 */
class BlackPointPlusRunner implements Runnable {
	final BlackPointPlusListener listener;

	BlackPointPlusRunner(BlackPointPlusListener plusListener) {
		this.listener = plusListener;
	}

	public void run() {
        // Runs on the event thread, since BlackPointPlusListener posts it with invokeLater.
        this.listener.owner.blackPointPlus(true);
	}
}
