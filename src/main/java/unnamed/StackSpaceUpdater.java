package unnamed;

import talbeVik.TalbeVik;

/**
 * Same status-bar message as StackSpaceNotifier, but it takes thresholdValue from a
 * CalibrationWorker's owner; meant to run on the event thread.
 */
class StackSpaceUpdater implements Runnable {
	
	final CalibrationWorker task;
	
	StackSpaceUpdater(CalibrationWorker task) {
		this.task = task;
	}
	
	public void run() {
    	TalbeVik.statusLabel.setForeground(TalbeVik.statusColor);
    	TalbeVik.statusLabel.setText("Stack task requires "+TalbeVik.gbFormat.format(task.owner.thresholdValue)+
    											" GBs of free harddisk space");
		TalbeVik.statusPanel.revalidate();
		TalbeVik.statusPanel.repaint();
	}
}
