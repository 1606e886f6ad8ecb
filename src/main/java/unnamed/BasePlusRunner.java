/*
 * Runnable that calls basePlus(true) on the owner reached through the listener.
 */
package unnamed;

class BasePlusRunner implements Runnable {
	final BasePlusListener listener;

	BasePlusRunner(BasePlusListener plusListener) {
		this.listener = plusListener;
	}

	public void run() {
        listener.owner.basePlus(true);
	}
}
