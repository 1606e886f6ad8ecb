package unnamed;

/**
 * Event-thread task queued when ImageCanvas shows or hides its scroll bars: lays out the viewer
 * panel that holds them.
 */
class ScrollBarVisibilityTask implements Runnable {
	final ImageCanvas viewer;

	ScrollBarVisibilityTask(ImageCanvas viewer) {
		this.viewer = viewer;
	}

	@Override
	public void run() {
		// A canvas not yet added to a panel has no parent, and then nothing is laid out.
		if (viewer.getParent() != null) {
			// The parent is laid out again for the changed scroll bars, then repainted.
			viewer.getParent().revalidate();
			viewer.getParent().repaint();
		}
	}
}
