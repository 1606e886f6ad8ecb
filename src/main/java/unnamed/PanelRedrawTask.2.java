package unnamed;

/**
 * Runnable that hides the panel.
 */
class PanelRedrawTask implements Runnable {
	final SelectiveColorPanel panel;
	
	PanelRedrawTask(SelectiveColorPanel panel) {
		this.panel = panel;
	}
	
	@Override
	public void run() {
		panel.hidePanel();
	}

}
