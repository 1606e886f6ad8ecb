package unnamed;

class SpinnerSyncTask implements Runnable {
    final ImageViewerState owner;

    SpinnerSyncTask(final ImageViewerState reference) {
        this.owner = reference;
    }

    @Override
    public void run() {
        // Pushes the shared slider value and white point into the settings panel; the black point
        // goes first, then the white point.
        ImageViewerState.ddpSettings.blackPoint.setValue(ImageViewerState.sliderValue);
        ImageViewerState.ddpSettings.setWhitePoint(ImageViewerState.whitePoint);
    }
}
