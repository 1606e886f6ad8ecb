package unnamed;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Follows a box drawn with the mouse on the image viewer, as the batch crop and the area tasks
 * register it on the viewer. Corners are pixels of the image as it is displayed: press in
 * pressX/pressY and startX/startY, the current or release point in releaseX/releaseY and endX/endY,
 * and the box as cropMinX..cropMaxX and cropMinY..cropMaxY. The viewers draw the corners as boxX1..boxY2
 * (ImageViewPanel) and selectionLeft..selectionBottom (ImageCanvas) while dragAnchor (analysisRunner on the
 * panel) holds the press point, from press to release. Every event sets triggered, which the task panel's
 * wait loop clears.
 */
public class SelectionMouseHandler extends MouseAdapter {

	/**
	 * volatile, so a write made here is seen by the wait loop that clears it, whatever thread that
	 * loop runs on.
	 */
	public volatile boolean triggered;

	@Override
	public void mousePressed(MouseEvent e) {
		int[] p = pixelAt(e);
		AppState.pressX = AppState.startX = AppState.boxX1 = AppState.selectionLeft = p[0];
		AppState.pressY = AppState.startY = AppState.boxY1 = AppState.selectionTop = p[1];
		AppState.dragAnchor = AppState.analysisRunner = p;
		// false marks a drag in progress until release sets it back to true.
		AppState.dragFinished = false;
		// Calls mouseDragged, so the box starts as the single pressed pixel with end equal to
		// start.
		mouseDragged(e);
	}

	@Override
	public void mouseDragged(MouseEvent e) {
		int[] p = pixelAt(e);
		AppState.releaseX = AppState.endX = AppState.boxX2 = AppState.selectionRight = p[0];
		AppState.releaseY = AppState.endY = AppState.boxY2 = AppState.selectionBottom = p[1];
		update(e);
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		// Takes the release point as the final corner before the press point is dropped.
		mouseDragged(e);
		// Clearing the anchor ends the drawn drag; the box corners keep their values.
		AppState.dragAnchor = AppState.analysisRunner = null;
		AppState.dragFinished = true;
		triggered = true;
	}

	private void update(MouseEvent e) {
		// min and max order the corners, so a box dragged up or left still has min <= max. For
		// example, start 40 and end 10 give 10..40.
		AppState.cropMinX = Math.min(AppState.startX, AppState.endX);
		AppState.cropMaxX = Math.max(AppState.startX, AppState.endX);
		AppState.cropMinY = Math.min(AppState.startY, AppState.endY);
		AppState.cropMaxY = Math.max(AppState.startY, AppState.endY);
		e.getComponent().repaint();
		// Set on every press, drag and release, so the wait loop wakes on each change.
		triggered = true;
	}

	/**
	 * The displayed image pixel under the mouse, found as the viewer's own cursor readout finds it:
	 * on the OpenGL canvas from its centring offset or scroll bars and its scale, on the panel
	 * viewer from its centring offset and scale; clamped to the image.
	 */
	private static int[] pixelAt(MouseEvent e) {
		double x = e.getX();
		double y = e.getY();
		int px;
		int py;
		if (e.getComponent() instanceof ImageCanvas) {
			ImageCanvas canvas = (ImageCanvas) e.getComponent();
			// A positive offset means the image is centred and smaller than the canvas. Otherwise,
			// when the image is wider, the scroll position is added.
			if (ImageCanvas.offsetX > 0)
				x -= ImageCanvas.offsetX;
			else if (ImageCanvas.scaledWidth > canvas.panelWidth)
				x += ImageCanvas.horizontalScrollBar.getValue();
			if (ImageCanvas.offsetY > 0)
				y -= ImageCanvas.offsetY;
			else if (ImageCanvas.scaledHeight > canvas.panelHeight)
				y += ImageCanvas.verticalScrollBar.getValue();
			double scale = ImageCanvas.baseScale * AppState.zoomLevel;
			// Subtracting 0.5 before rounding floors positive values. At scale 2, x=5 gives
			// round(2.0)=2 and x=6 gives round(2.5)=3.
			px = (int) Math.round(-0.5 + x / scale);
			py = (int) Math.round(-0.5 + y / scale);
			// Upper clamp to the last image column and row, with image size taken as scaled size /
			// scale.
			px = Math.min(px, (int) Math.round(ImageCanvas.scaledWidth / scale) - 1);
			py = Math.min(py, (int) Math.round(ImageCanvas.scaledHeight / scale) - 1);
		} else {
			double scale = ImageViewPanel.fitScale * AppState.userZoom;
			// Removes the centring margin only when the viewport is larger than the image. For
			// example, viewport 800 and display 600 remove 100.
			x -= Math.max(0, (int) (0.5 * (ImageViewPanel.viewportWidth - ImageViewPanel.displayWidth)));
			y -= Math.max(0, (int) (0.5 * (ImageViewPanel.viewportHeight - ImageViewPanel.displayHeight)));
			// The (int) cast truncates towards zero, so a small negative x still gives pixel 0.
			px = Math.min((int) (x / scale), ImageViewPanel.imageWidth - 1);
			py = Math.min((int) (y / scale), ImageViewPanel.imageHeight - 1);
		}
		// Lower clamp, so a point left of or above the image gives 0.
		return new int[] { Math.max(px, 0), Math.max(py, 0) };
	}
}
