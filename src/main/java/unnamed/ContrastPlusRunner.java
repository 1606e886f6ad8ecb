package unnamed;

/**
 * Applies the contrast "+" step on the event thread.
 */
class ContrastPlusRunner implements Runnable {
	final ContrastPlusListener listener;

	ContrastPlusRunner(ContrastPlusListener plusListener) {
		this.listener = plusListener;
	}

	/**
	 * true shows the narrower window at once, around the current contrast.
	 */
	public void run() {
        this.listener.owner.contrastPlus(true);
	}
}
