/*
 * Rebuilds the preview container so it holds only the current settings panel, leaving it empty
 * when ddpSettings is null, then repaints it.
 */
package unnamed;

class PanelRefresher implements Runnable {

    final PreviewStretchWorker stack;

    PanelRefresher(PreviewStretchWorker stack) {
        this.stack = stack;
    }

    @Override
    public void run() {
        WorkerPools.previewContainer.removeAll();
        if (PreviewStretchWorker.ddpSettings != null) {
            WorkerPools.previewContainer.add(PreviewStretchWorker.ddpSettings);
        }
        WorkerPools.previewContainer.repaint();
        WorkerPools.previewContainer.updateUI();
    }
}
