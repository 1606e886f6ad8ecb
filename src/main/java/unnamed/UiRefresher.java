package unnamed;

import java.awt.BorderLayout;

import javax.swing.SwingUtilities;

import talbeVik.TalbeVik;

/**
 * Puts the active image viewer in the image viewer panel of the main window: the OpenGL viewer
 * (ImageCanvas) with its scroll bars while it is available, chosen and enabled, otherwise the
 * Swing viewer (ImageViewPanel) in the viewer scroll pane, created when there is none.
 */
public class UiRefresher {

	/**
	 * With rebuild set the panel's content is replaced by the active viewer; otherwise this
	 * happens only when that viewer is not in the panel yet. The panel is then laid out and drawn.
	 * Runs on the event thread; from another thread it is queued there.
	 */
	public static void refresh(final boolean rebuild) {

		if (!SwingUtilities.isEventDispatchThread()) {
			// Re-queued with the same flag, so Swing components are only touched on the event
			// thread.
			SwingUtilities.invokeLater(() -> refresh(rebuild));
			return;
		}
		// All three flags must be set; any one false selects the Swing viewer.
		final boolean glActive = TalbeVik.openGlAvailable & TalbeVik.viewerEnabled
				& TalbeVik.viewerEnabledFlag;
		// Made on first need and then kept; a later call that picks the Swing viewer leaves it in
		// place.
		if (glActive & WorkerPools.glViewer == null) {
			WorkerPools.createGlViewer();
		}
		if (!glActive & WorkerPools.imagePanel == null) {
			WorkerPools.imagePanel = new ImageViewPanel(true);
			WorkerPools.imagePanel.addMouseListener(WorkerPools.imagePanel);
			WorkerPools.imagePanel.addMouseMotionListener(WorkerPools.imagePanel);
		}
		// For Swing, both the view and the scroll pane's parent are checked, since either can
		// change separately.
		final boolean placed = glActive ? WorkerPools.glViewer.getParent() == TalbeVik.imageViewerPanel
				: TalbeVik.scrollPane.getViewport().getView() == WorkerPools.imagePanel
						&& TalbeVik.scrollPane.getParent() == TalbeVik.imageViewerPanel;
		if (rebuild | !placed) {
			// Emptied first so the other viewer does not stay beside the new one.
			TalbeVik.imageViewerPanel.removeAll();
			if (glActive) {
				TalbeVik.imageViewerPanel.add(WorkerPools.glViewer, BorderLayout.CENTER);
				TalbeVik.imageViewerPanel.add(ImageCanvas.verticalScrollBar, BorderLayout.EAST);
				TalbeVik.imageViewerPanel.add(ImageCanvas.horizontalScrollBar, BorderLayout.SOUTH);
			} else {
				TalbeVik.scrollPane.setViewportView(WorkerPools.imagePanel);
				TalbeVik.imageViewerPanel.add(TalbeVik.scrollPane, BorderLayout.CENTER);
			}
		}
		// Layout comes before the repaint, so the drawing uses the new sizes.
		TalbeVik.imageViewerPanel.revalidate();
		TalbeVik.imageViewerPanel.repaint();
	}
}
