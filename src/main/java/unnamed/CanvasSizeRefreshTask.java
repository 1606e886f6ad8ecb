package unnamed;

import java.awt.Dimension;

/** Applies the current display size to the scroll panel.
*/
class CanvasSizeRefreshTask implements Runnable {
	final ImageViewPanel state;

	CanvasSizeRefreshTask(ImageViewPanel state) {
		this.state = state;
	}

	/**
	 * The preferred size is changed, then revalidate is called, so the scroll pane picks up the
	 * new extent.
	 */
	@Override public void run()
	{
		// update view panel
		state.viewDimension = new Dimension(ImageViewPanel.displayWidth, ImageViewPanel.displayHeight);
		WorkerPools.imagePanel.setPreferredSize(state.viewDimension);
		WorkerPools.imagePanel.revalidate();
	}
}
