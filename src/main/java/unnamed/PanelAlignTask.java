/*
 * Runnable that calls showPanel on the panel it was given when run.
 */
package unnamed;

class PanelAlignTask implements Runnable {
	final ColorBalancePanel panel;
	
	PanelAlignTask(ColorBalancePanel panel) {
		this.panel = panel;
	}
	
	@Override
	public void run() {
		panel.showPanel();
	}

}
