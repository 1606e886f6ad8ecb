package unnamed;

/**
 * Runnable that cancels running work and refreshes the viewer. The stored panel is not used.
 */
class PanelResetTask implements Runnable {
	final SelectiveColorPanel panel;
	
	PanelResetTask(SelectiveColorPanel panel) {
		this.panel = panel;
	}
	
	@Override
	public void run() {
		AppState.cancelWork();
		ViewerRefresher.refresh(true);
	}

}
