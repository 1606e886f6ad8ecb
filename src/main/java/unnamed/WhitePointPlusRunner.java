package unnamed;

/**
 * Applies the white point "+" step on the event thread.
 */
class WhitePointPlusRunner implements Runnable {
    final WhitePointPlusListener listener;

    WhitePointPlusRunner(WhitePointPlusListener plusListener) {
		this.listener = plusListener;
	}

	public void run() {
        // The true flag goes on unchanged to ControlPanel.whitePointPlus.
        listener.owner.whitePointPlus(true);
	}
}
