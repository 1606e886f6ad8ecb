/*
 * Switches the image display back from the OpenGL viewer on the event thread, queued by
 * ViewerToggleListener when its item is deselected. It drops and destroys the OpenGL viewer,
 * clears both viewer flags, refreshes the UI, logs the change and dims the status label. It then
 * restarts a preview stretch of the frame data the listener saved. The saved frame data and image
 * file are consumed here and always cleared at the end.
 */
package talbeVik;

import java.awt.Color;

import unnamed.PreviewStretchWorker;
import unnamed.UiRefresher;
import unnamed.WorkerPools;

class DisableViewerTask implements Runnable {
	/** Reference to main {@code ViewerToggleListener} instance for this task. */
	final ViewerToggleListener viewerToggleListener;

	/**
	 * Creates a new task context for disabling the viewer.
	 *
	 * @param viewerToggleListener the originating listener instance
	 */
	DisableViewerTask(ViewerToggleListener viewerToggleListener) {
		this.viewerToggleListener = viewerToggleListener;
	}

	@Override
	public void run() {
		// The glViewer reference is cleared before destroyImageViewer is called.
		WorkerPools.glViewer = null;
		WorkerPools.destroyImageViewer();
		TalbeVik.viewerEnabledFlag = false;
		TalbeVik.viewerEnabled = false;
		UiRefresher.refresh(true);
		ConsolePanel.writeLine("IMAGE VIEWER: disabling openGL image viewer");
		TalbeVik.viewerStatusLabel.setForeground(TalbeVik.inactiveColor);
		TalbeVik.viewerStatusLabel.setBackground(new Color(0x141414));
		TalbeVik.viewerStatusLabel.repaint();
		WorkerPools.updateRequested = true;
		WorkerPools.pendingUpdate = true;
		// Three cases when saved frame data exists. With no worker, a new one is started. A
		// finished worker is replaced. A running worker is cancelled with interruption, detached
		// from itself as listener, then replaced. Without saved data, nothing is started and any
		// existing worker is left as it is.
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
						// The cancelled worker was its own property change listener; removing it
						// keeps its later events from reaching that handler.
						WorkerPools.previewWorker.removePropertyChangeListener(WorkerPools.previewWorker);
						WorkerPools.previewWorker = new PreviewStretchWorker(TalbeVik.savedFrameData, false,
								TalbeVik.savedImageFile);
						WorkerPools.previewWorker.addPropertyChangeListener(WorkerPools.previewWorker);
						WorkerPools.executor.submit(WorkerPools.previewWorker);
					}
				}
			}
		}
		// Cleared on every path, so the next toggle starts only from what the listener captures
		// then.
		TalbeVik.savedImageFile = null;
		TalbeVik.savedFrameData = null;
	}
}
