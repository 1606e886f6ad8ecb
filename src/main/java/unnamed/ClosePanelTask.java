/*
 * Runnable that hides the given ColorBalancePanel through hidePanel when run.
 */
package unnamed;

class ClosePanelTask implements Runnable {
	final ColorBalancePanel panel;
	
	ClosePanelTask(ColorBalancePanel panel) {
		this.panel = panel;
	}
	
	@Override
	public void run() {
		panel.hidePanel();
	}

}
