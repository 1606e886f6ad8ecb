package unnamed;

import talbeVik.TalbeVik;

/**
 * Shows on the status bar the free disk space needed for stacking, as given by the task panel's
 * thresholdValue; meant to run on the Swing event thread.
 */
class StackSpaceNotifier implements Runnable {
	
	final BiasCalibrationTask task;
	
	StackSpaceNotifier(BiasCalibrationTask task) {
		this.task = task;
	}
	
	public void run() {
    	TalbeVik.statusLabel.setForeground(TalbeVik.statusColor);
    	TalbeVik.statusLabel.setText("Stack task requires "+TalbeVik.gbFormat.format(task.parent.thresholdValue)+
    											" GBs of free harddisk space");
		TalbeVik.statusPanel.revalidate();
		TalbeVik.statusPanel.repaint();
	}
}
