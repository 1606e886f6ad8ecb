/*
 * Runnable that resets the model held by WorkerPools, then refreshes the interface.
 */
package unnamed;

class ResetModelTask implements Runnable {
	
	final TaskPanel panel;
	
	ResetModelTask(final TaskPanel p) {
		super();
		panel =p;
	}
	
	@Override
	public void run() {
		WorkerPools.resetModel();
	    UiRefresher.refresh(true);
	}
}
