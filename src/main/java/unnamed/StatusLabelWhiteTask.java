package unnamed;

import talbeVik.TalbeVik;

import java.awt.Color;

/** Shows the zoom, image and cursor information in the status label.
*/
class StatusLabelWhiteTask implements Runnable {

	final ImageViewPanel state;

	StatusLabelWhiteTask(ImageViewPanel state) {
		this.state = state;
	}

	/**
	 * Must run on the event thread; any null text field shows as "null" in the label.
	 */
	@Override public void run()
	{
		TalbeVik.statusLabel.setForeground(Color.WHITE);
		TalbeVik.statusLabel.setText(state.zoomText + " - " + state.hintText + " - " + state.cursorText + " " + state.pixelText);
		TalbeVik.statusPanel.revalidate();
		TalbeVik.statusPanel.repaint();
	}
}
