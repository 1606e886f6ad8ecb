package unnamed;

/**
 * Event-thread task queued by ImageCanvas.loadImage: draws the new image, which uploads its
 * texture and fits the layout, then arms the idle timer that starts the histogram.
 */
class ImageUpdateTask implements Runnable {
	final ImageCanvas viewer;

	ImageUpdateTask(ImageCanvas viewer) {
		this.viewer = viewer;
	}

	@Override
	public void run() {
		viewer.display();
		// Armed after display, so the histogram timer starts from the new image's first draw.
		viewer.startTimer(5);
	}
}
