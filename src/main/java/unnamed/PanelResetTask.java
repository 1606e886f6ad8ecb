/*
 * Runnable that calls AppState.cancelWork and then UiRefresher.refresh with true, in that order.
 */
package unnamed;

class PanelResetTask implements Runnable {
	final ColorBalancePanel panel;
	
	PanelResetTask(ColorBalancePanel panel) {
		this.panel = panel;
	}
	
	@Override
	public void run() {
		AppState.cancelWork();
		UiRefresher.refresh(true);
	}

}
