/*
 * Runnable that turns the disk-space label to the warning color and shows the calibrator's
 * threshold, formatted with sizeFormat, as required free gigabytes, then revalidates and repaints
 * the main panel.
 */
package unnamed;

import talbeVik.TalbeVik;

	class DiskSpaceLabelUpdater implements Runnable {
		
		final FlatCalibrationWorker parent;
		
		DiskSpaceLabelUpdater (FlatCalibrationWorker parent) {
			this.parent = parent;
		}
		
        @Override
        public void run() {
        	TalbeVik.diskSpaceLabel.setForeground(TalbeVik.warningColor);
        	TalbeVik.diskSpaceLabel.setText("Integration task requires " +
							TalbeVik.sizeFormat.format(parent.calibrator.thresholdValue) + " GBs of free harddisk space");
        	TalbeVik.mainPanel.revalidate();
        	TalbeVik.mainPanel.repaint();
        }
    }
