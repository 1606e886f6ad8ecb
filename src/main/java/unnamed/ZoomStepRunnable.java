/*
 * Intermediate zoom frame: repaints and scrolls without resizing the panel, then clears
 * drawingSelection to release the waiting worker.
 */
package unnamed;

import talbeVik.TalbeVik;

class ZoomStepRunnable implements Runnable{
	final ZoomWorker worker;
	ZoomStepRunnable(ZoomWorker worker) {
		this.worker = worker;
	}
	@Override
	public void run() {
		WorkerPools.imagePanel.repaint();
		TalbeVik.hScrollBar.setValue(worker.owner.pendingX);
		TalbeVik.vScrollBar.setValue(worker.owner.pendingY);
		worker.owner.drawingSelection = false;
	}
}
