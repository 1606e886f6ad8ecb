package unnamed;

import java.awt.Color;

import talbeVik.TalbeVik;

/**
 * Shows the zoom, image size, cursor position and pixel value of the GL viewer in the status
 * label, as StatusLabelWhiteTask does for the Swing viewer.
 */
class ZoomInfoTask implements Runnable {
	final ImageCanvas viewer;

	ZoomInfoTask(ImageCanvas viewer) {
		this.viewer = viewer;
	}

	@Override
	public void run() {
		TalbeVik.statusLabel.setForeground(Color.WHITE);
		TalbeVik.statusLabel.setText(viewer.zoomInfo + " - " + viewer.imageInfo + " - "
				+ viewer.cursorInfo + " " + viewer.pixelValue);
		// Revalidate before repainting so that a longer text gets its new size before it is drawn.
		TalbeVik.statusPanel.revalidate();
		TalbeVik.statusPanel.repaint();
	}
}
