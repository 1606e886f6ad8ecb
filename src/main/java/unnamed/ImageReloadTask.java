package unnamed;

/**
 * Event-thread task queued when the GL context is recreated with an image loaded: draws it again,
 * which uploads the texture anew.
 */
class ImageReloadTask implements Runnable {
	/**
	 * Shared with its owner, not copied; run() only redraws it.
	 */
	final ImageCanvas viewer;

	ImageReloadTask(ImageCanvas viewer) {
		this.viewer = viewer;
	}

	@Override
	public void run() {
		viewer.display();
	}
}
