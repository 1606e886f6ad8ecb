/*
 * Shows the current source name in the status label with the OK colour, then revalidates and
 * repaints the content panel so the change appears.
 */
package unnamed;

import talbeVik.TalbeVik;

class StatusLabelUpdater implements Runnable{
	final ImageResampleWorker worker;
	StatusLabelUpdater(ImageResampleWorker worker) {
		this.worker = worker;
	}
	@Override
	public void run() {
		TalbeVik.statusLabel.setForeground(TalbeVik.statusOkColor);
		TalbeVik.statusLabel.setText(ImageViewPanel.sourceName);
		TalbeVik.contentPanel.revalidate();
		TalbeVik.contentPanel.repaint();
	}
}
