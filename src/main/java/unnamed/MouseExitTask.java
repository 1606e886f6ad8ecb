package unnamed;

import talbeVik.TalbeVik;

/**
 * Puts the image file name (held in imageFormat) back in the status label when the cursor leaves the GL viewer, as
 * StatusLabelMessageTask does for the Swing viewer.
 */
class MouseExitTask implements Runnable {
	final ImageCanvas viewer;

	MouseExitTask(ImageCanvas viewer) {
		this.viewer = viewer;
	}

	@Override
	public void run() {
		TalbeVik.statusLabel.setForeground(TalbeVik.statusColor);
		TalbeVik.statusLabel.setText(ImageCanvas.imageFormat);
		// Revalidate comes before repaint because the new text can change the label's size.
		TalbeVik.statusPanel.revalidate();
		TalbeVik.statusPanel.repaint();
	}
}
