/*
 * Hides the ratio panel, shuts down the worker pools, then refreshes the UI, in that order.
 */
package unnamed;

class ShutdownRunnable implements Runnable {
	final RatioPanel owner;
	ShutdownRunnable(RatioPanel owner){
		this.owner = owner;
	}
	@Override
	public void run() {
	    owner.hidePanel();
	    WorkerPools.shutdown();
	    UiRefresher.refresh(true);
	}
    }
