package unnamed;

/**
 * Event-thread task queued by ImageCanvas.toggleOrientation: draws the image in its new
 * orientation; display() redoes the layout because layoutDirty is set.
 */
class OrientationUpdateTask implements Runnable {
	final ImageCanvas viewer;

	OrientationUpdateTask(ImageCanvas viewer) {
		this.viewer = viewer;
	}

	@Override
	public void run() {
		// This must run after toggleOrientation has set layoutDirty, or the old layout is drawn.
		viewer.display();
	}
}
