package unnamed;

import talbeVik.TalbeVik;

import java.awt.Dimension;

/**
 * Applies the new panel size and scroll position on the event thread, then releases the waiting
 * worker.
 */
class ZoomStartRunnable implements Runnable{
	final ZoomWorker worker;
	ZoomStartRunnable(ZoomWorker worker) {
		this.worker = worker;
	}
	@Override
	public void run() {
		worker.owner.viewDimension = new Dimension(worker.newWidth,worker.newHeight);
		WorkerPools.displayPanel.setPreferredSize(worker.owner.viewDimension);
		WorkerPools.displayPanel.revalidate();
		WorkerPools.displayPanel.repaint();
		TalbeVik.hScrollBar.setValue(worker.owner.pendingX);
		TalbeVik.vScrollBar.setValue(worker.owner.pendingY);
		// Must stay last; clearing it lets the zoom worker continue.
		worker.owner.drawingSelection = false;
	}
}
