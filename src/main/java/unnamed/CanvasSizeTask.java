package unnamed;

import java.awt.Dimension;

/** Applies the current display size to the scroll panel.
*/
class CanvasSizeTask implements Runnable {
	final ImageViewPanel state;

	CanvasSizeTask(ImageViewPanel state) {
		this.state = state;
	}

	/**
	 * A new Dimension is built from the static display size, then the layout is redone so the
	 * scroll bars resize.
	 */
	@Override public void run()
	{
		// update view panel
		state.viewDimension = new Dimension(ImageViewPanel.displayWidth, ImageViewPanel.displayHeight);
		WorkerPools.imagePanel.setPreferredSize(state.viewDimension);
		WorkerPools.imagePanel.revalidate();
	}
}
