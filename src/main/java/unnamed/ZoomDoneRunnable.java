/*
 * Repaints the shared image panel once a zoom has finished.
 */
package unnamed;

class ZoomDoneRunnable implements Runnable{
	final ZoomWorker worker;
	ZoomDoneRunnable(ZoomWorker worker) {
		this.worker = worker;
	}
	@Override
	public void run() {
		WorkerPools.imagePanel.repaint();
	}
}
