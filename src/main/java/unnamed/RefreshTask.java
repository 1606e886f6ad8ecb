package unnamed;

import javax.swing.SwingWorker;

/**
 * Refreshes the image viewer once its area has stopped changing size: started on every move of a
 * split pane divider, each new one cancelling the one before, so only the last move refreshes.
 */
public class RefreshTask extends SwingWorker<Void, Void> {

	/** Time the area must stay unchanged, in milliseconds. */
	private static final long SETTLE_TIME = 250;

	@Override
	protected Void doInBackground() throws InterruptedException {

		// cancel(true) interrupts this sleep. The exception ends the task, and done() then returns
		// early.
		Thread.sleep(SETTLE_TIME);
		return null;
	}

	/**
	 * On the event thread: the OpenGL viewer is laid out and drawn again, the Swing viewer
	 * re-renders at the new fit scale.
	 */
	@Override
	protected void done() {

		// A cancelled task has been replaced by a newer one, and that one does the refresh.
		if (isCancelled()) {
			return;
		}
		if (WorkerPools.glViewer != null) {
			WorkerPools.glViewer.refresh();
		} else if (WorkerPools.imagePanel != null) {
			// The Swing viewer is only flagged here; the re-render happens where refitPending is
			// read.
			WorkerPools.imagePanel.refitPending = true;
		}
	}
}
