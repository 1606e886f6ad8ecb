/*
 * Runnable that writes, in the highlight color, how many gigabytes of free disk the given worker's
 * owner requires into the shared disk space label, then revalidates and repaints the status panel.
 */
package unnamed;

import talbeVik.TalbeVik;

class DiskSpaceLabelUpdater2 implements Runnable {

        final IntegrationWorker task;

        DiskSpaceLabelUpdater2(IntegrationWorker thisTask) {
            task = thisTask;
        }

        @Override
        public void run() {

            TalbeVik.diskSpaceLabel.setForeground(TalbeVik.highlightColor);

            TalbeVik.diskSpaceLabel.setText(
                    "Integration task requires " +
                            TalbeVik.decimalFormat.format(task.owner.requiredDiskGb) +
                            " GBs of free harddisk space");

            TalbeVik.statusPanel.revalidate();
            TalbeVik.statusPanel.repaint();

        }
    }
