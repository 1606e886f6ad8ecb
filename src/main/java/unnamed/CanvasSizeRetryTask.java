package unnamed;

import java.awt.Dimension;

/** Applies the current display size to the scroll panel.
*/
class CanvasSizeRetryTask implements Runnable {

	final ImageViewPanel state;

	CanvasSizeRetryTask(ImageViewPanel state) {
		this.state = state;
	}

	/**
	 * Same steps as CanvasSizeTask: store the display size, set it as preferred and redo the
	 * layout.
	 */
	@Override public void run()
	{
		// update view panel
		state.viewDimension = new Dimension(ImageViewPanel.displayWidth, ImageViewPanel.displayHeight);
		WorkerPools.imagePanel.setPreferredSize(state.viewDimension);
		WorkerPools.imagePanel.revalidate();
	}
}
