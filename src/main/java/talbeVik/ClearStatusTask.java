package talbeVik;

/**
 * Event-thread task that resets the viewer label to the "no image in image viewer" state in the
 * active colour. It then revalidates and repaints the viewer panel.
 */
class ClearStatusTask implements Runnable {
	/** Reference to main {@code ClearMemoryListener} instance for this task. */
	final ClearMemoryListener clearMemoryListener;

	/**
	 * Creates a new task context for clearing the status label.
	 *
	 * @param clearMemoryListener the originating listener instance
	 */
	ClearStatusTask(ClearMemoryListener clearMemoryListener) {
		this.clearMemoryListener = clearMemoryListener;
	}

	/* reset the viewer label to its empty state */
	@Override
	public void run() {
		TalbeVik.emptyViewerLabel.setForeground(TalbeVik.activeColor);
		TalbeVik.emptyViewerLabel.setText("no image in image viewer");
		TalbeVik.viewerPanel.revalidate();
		TalbeVik.viewerPanel.repaint();
	}
}
