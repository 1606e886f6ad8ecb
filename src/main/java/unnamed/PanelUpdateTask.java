package unnamed;

class PanelUpdateTask implements Runnable {
    final ImageViewerState owner;

    PanelUpdateTask(final ImageViewerState reference) {
        this.owner = reference;
    }

    @Override
    public void run() {
        // Copies the shared black point into the settings panel.
        ImageViewerState.ddpSettings.setBlackPoint(ImageViewerState.blackPoint);
    }
}
