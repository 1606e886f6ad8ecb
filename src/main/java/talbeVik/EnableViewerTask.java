/*
 * Switches the image display to the OpenGL viewer on the event thread, queued by
 * ViewerToggleListener when its item is selected. It first stops the current Swing image panel and
 * waits for it to report finished. It then creates the image viewer, sets both viewer flags,
 * refreshes the UI, logs the change and highlights the status label. Finally it restarts a preview
 * stretch of the frame data the listener saved, and clears that saved data and file on every path.
 */
package talbeVik;

import java.awt.Color;

import unnamed.PreviewStretchWorker;
import unnamed.UiRefresher;
import unnamed.WorkerPools;

class EnableViewerTask implements Runnable {
	/** Reference to main {@code ViewerToggleListener} instance for this task. */
	final ViewerToggleListener viewerToggleListener;

	/**
	 * Creates a new task context for enabling the viewer.
	 *
	 * @param viewerToggleListener the originating listener instance
	 */
	EnableViewerTask(ViewerToggleListener viewerToggleListener) {
		this.viewerToggleListener = viewerToggleListener;
	}

	@Override
	public void run() {
		if (WorkerPools.imagePanel != null) {
			// Clearing running asks the panel to stop. The loop below then polls finished every 10
			// ms, and the event thread stays blocked until the flag turns true. An interrupt only
			// ends the current sleep, and polling continues.
			WorkerPools.imagePanel.running = false;
			// wait for the current panel to stop before replacing it
			while (!WorkerPools.imagePanel.finished) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException ex) {
				}
			}
		}
		// The old panel reference is dropped only after it has finished, and before the new viewer
		// is created.
		WorkerPools.imagePanel = null;
		WorkerPools.createImageViewer();
		TalbeVik.viewerEnabledFlag = true;
		TalbeVik.viewerEnabled = true;
		UiRefresher.refresh(true);
		ConsolePanel.writeLine("IMAGE VIEWER: enabling openGL image viewer");
		TalbeVik.viewerStatusLabel.setForeground(TalbeVik.activeColor);
		TalbeVik.viewerStatusLabel.setBackground(new Color(0x141414));
		TalbeVik.viewerStatusLabel.repaint();
		WorkerPools.updateRequested = true;
		WorkerPools.pendingUpdate = true;
		// Same three cases as in DisableViewerTask: start a worker if none exists, replace a
		// finished one, or cancel, detach and replace a running one. Each of these needs saved
		// frame data.
		if (WorkerPools.previewWorker == null) {
			if (TalbeVik.savedFrameData != null) {
				WorkerPools.previewWorker = new PreviewStretchWorker(TalbeVik.savedFrameData, false,
						TalbeVik.savedImageFile);
				WorkerPools.previewWorker.addPropertyChangeListener(WorkerPools.previewWorker);
				WorkerPools.executor.submit(WorkerPools.previewWorker);
			}
		} else {
			if (TalbeVik.savedFrameData != null) {
				if (WorkerPools.previewWorker.isDone()) {
					WorkerPools.previewWorker = new PreviewStretchWorker(TalbeVik.savedFrameData, false,
							TalbeVik.savedImageFile);
					WorkerPools.previewWorker.addPropertyChangeListener(WorkerPools.previewWorker);
					WorkerPools.executor.submit(WorkerPools.previewWorker);
				} else {
					if (!WorkerPools.previewWorker.isDone()) {
						WorkerPools.previewWorker.cancel(true);
						WorkerPools.previewWorker.removePropertyChangeListener(WorkerPools.previewWorker);
						WorkerPools.previewWorker = new PreviewStretchWorker(TalbeVik.savedFrameData, false,
								TalbeVik.savedImageFile);
						WorkerPools.previewWorker.addPropertyChangeListener(WorkerPools.previewWorker);
						WorkerPools.executor.submit(WorkerPools.previewWorker);
					}
				}
			}
		}
		TalbeVik.savedImageFile = null;
		TalbeVik.savedFrameData = null;
	}
}
