/*
 * First step of a zoom-in on the event thread: gives the image panel its final target size up
 * front, scrolls to the pending position and clears drawingSelection so the worker resumes.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.awt.Dimension;

class ZoomStartRunnable implements Runnable{
	final ZoomWorker worker;
	ZoomStartRunnable(ZoomWorker worker) {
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
