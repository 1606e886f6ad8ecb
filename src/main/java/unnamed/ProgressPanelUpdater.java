/*
 * Replaces whatever the progress panel shows, such as the error label, with the progress bar reset
 * to zero.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.awt.Dimension;

//shows a reset progress bar in the progress panel
class ProgressPanelUpdater implements Runnable {

    final PreviewStretchWorker stack;

    ProgressPanelUpdater(PreviewStretchWorker stack) {
        this.stack = stack;
    }

    @Override
    public void run() {
        WorkerPools.progressBar.setValue(0);
        // The bar takes the panel's current size so it fills the space the previous content used.
        Dimension dim = new Dimension(TalbeVik.progressPanel.getWidth(), TalbeVik.progressPanel.getHeight());
        WorkerPools.progressBar.setPreferredSize(dim);
        TalbeVik.progressPanel.removeAll();
        TalbeVik.progressPanel.add(WorkerPools.progressBar);
        // Layout is recomputed after the swap, and the repaint clears the removed component.
        TalbeVik.progressPanel.revalidate();
        TalbeVik.progressPanel.repaint();
        dim = null;
    }
}
