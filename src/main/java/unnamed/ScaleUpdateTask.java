package unnamed;

/**
 * Event-thread task queued by ImageCanvas.resetZoom: draws the image at the reset zoom;
 * display() redoes the layout because resizeNeeded is set.
 */
class ScaleUpdateTask implements Runnable {
	final ImageCanvas viewer;

	ScaleUpdateTask(ImageCanvas viewer) {
		this.viewer = viewer;
	}

	@Override
	public void run() {
		// Draws at the zoom current when the task runs, not at the time it was queued.
		viewer.display();
	}
}
