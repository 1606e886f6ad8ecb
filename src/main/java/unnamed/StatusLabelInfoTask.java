package unnamed;

import talbeVik.TalbeVik;

import java.awt.Color;

/** Shows the zoom, image and cursor information in the status label.
*/
class StatusLabelInfoTask implements Runnable {

	final ImageViewPanel state;

	StatusLabelInfoTask(ImageViewPanel state) {
		this.state = state;
	}

	/**
	 * Same output as StatusLabelWhiteTask: the zoom, hint, cursor and pixel texts joined with
	 * separators.
	 */
	@Override public void run()
	{
		TalbeVik.statusLabel.setForeground(Color.WHITE);
		TalbeVik.statusLabel.setText(state.zoomText + " - " + state.hintText + " - " + state.cursorText + " " + state.pixelText);
		TalbeVik.statusPanel.revalidate();
		TalbeVik.statusPanel.repaint();
	}
}
