package unnamed;

import java.awt.Color;

import talbeVik.TalbeVik;

/**
 * Shows the cursor position and pixel value of the GL viewer in the status label, as
 * StatusLabelInfoTask does for the Swing viewer.
 */
class PixelInfoTask implements Runnable {
	final ImageCanvas viewer;

	PixelInfoTask(ImageCanvas viewer) {
		this.viewer = viewer;
	}

	@Override
	public void run() {
		TalbeVik.statusLabel.setForeground(Color.WHITE);
		// The viewer fields are read when this runs, not when it was queued.
		TalbeVik.statusLabel.setText(viewer.zoomInfo + " - " + viewer.imageInfo + " - "
				+ viewer.cursorInfo + " " + viewer.pixelValue);
		// revalidate lays the panel out again for the new text length.
		TalbeVik.statusPanel.revalidate();
		TalbeVik.statusPanel.repaint();
	}
}
