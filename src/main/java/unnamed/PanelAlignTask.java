package unnamed;

/**
 * Runnable that shows the panel.
 */
class PanelAlignTask implements Runnable {
	final SelectiveColorPanel panel;
	
	PanelAlignTask(SelectiveColorPanel panel) {
		this.panel = panel;
	}
	
	@Override
	public void run() {
		panel.showPanel();
	}

}
