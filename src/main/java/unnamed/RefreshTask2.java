package unnamed;

/**
 * Event-thread task queued by ImageCanvas.refresh: lays the canvas out again and draws it.
 */
class RefreshTask2 implements Runnable {
	final ImageCanvas viewer;

	RefreshTask2(ImageCanvas viewer) {
		this.viewer = viewer;
	}

	@Override
	public void run() {
		// Set before display() so that display() redoes the layout.
		AppState.resizeNeeded = true;
		viewer.display();
	}
}
