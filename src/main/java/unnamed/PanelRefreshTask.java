package unnamed;

class PanelRefreshTask implements Runnable {
    final ImageViewerState owner;

    PanelRefreshTask(final ImageViewerState reference) {
        this.owner = reference;
    }

    @Override
    public void run() {
        // Copies the shared black point into the settings panel.
        ImageViewerState.ddpSettings.setBlackPoint(ImageViewerState.blackPoint);
    }
}
