package unnamed;

/**
 * Event-thread task queued when the GL context is recreated without an image: draws the empty
 * (cleared) view.
 */
class ImageClearTask implements Runnable {
	final ImageCanvas viewer;

	ImageClearTask(ImageCanvas viewer) {
		this.viewer = viewer;
	}

	@Override
	public void run() {
		// Runs on the event thread, where the canvas can be redrawn.
		viewer.display();
	}
}
