/*
 * Shows on the status bar how many GB of free disk space integration needs, taken from the
 * worker's calibrator thresholdValue; it touches Swing components, so it belongs on the event
 * thread.
 */
package unnamed;

import talbeVik.TalbeVik;

class IntegrationSpaceNotifier implements Runnable {
	
	final FlatCalibrationWorker task;
	
	IntegrationSpaceNotifier(FlatCalibrationWorker task) {
		this.task = task;
	}
	
	public void run() {
    	TalbeVik.statusLabel.setForeground(TalbeVik.statusColor);
    	TalbeVik.statusLabel.setText("Integration task requires "+TalbeVik.gbFormat.format(task.calibrator.thresholdValue)+
    											" GBs of free harddisk space");
		TalbeVik.statusPanel.revalidate();
		TalbeVik.statusPanel.repaint();
	}
}
