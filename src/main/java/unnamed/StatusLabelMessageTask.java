/*
 * Runnable that puts the static source name into the status label in the shared status colour,
 * then revalidates and repaints the status panel.
 */
package unnamed;

import talbeVik.TalbeVik;

/** Shows the source name in the status label.
*/
class StatusLabelMessageTask implements Runnable {

	final ImageViewPanel state;

	StatusLabelMessageTask(ImageViewPanel state) {
		this.state = state;
	}

	@Override public void run()
	{
		TalbeVik.statusLabel.setForeground(TalbeVik.statusColor);
		TalbeVik.statusLabel.setText(ImageViewPanel.sourceName);
		TalbeVik.statusPanel.revalidate();
		TalbeVik.statusPanel.repaint();
	}
}
