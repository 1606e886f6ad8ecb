/*
 * Final step of a zoom-out on the event thread: sizes the image panel to the worker's target,
 * scrolls to the pending position, then clears drawingSelection to release the waiting worker.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.awt.Dimension;

class ZoomEndRunnable implements Runnable{
	final ZoomWorker worker;
	ZoomEndRunnable(ZoomWorker worker) {
		this.worker = worker;
	}
	@Override
	public void run() {
		worker.owner.viewDimension = new Dimension(worker.newWidth,worker.newHeight);
		WorkerPools.imagePanel.setPreferredSize(worker.owner.viewDimension);
		WorkerPools.imagePanel.revalidate();
		WorkerPools.imagePanel.repaint();
		TalbeVik.hScrollBar.setValue(worker.owner.pendingX);
		TalbeVik.vScrollBar.setValue(worker.owner.pendingY);
		worker.owner.drawingSelection = false;
	}
}
