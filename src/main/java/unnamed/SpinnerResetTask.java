package unnamed;

class SpinnerResetTask implements Runnable {
    final ImageViewerState owner;

    SpinnerResetTask(final ImageViewerState reference) {
        this.owner = reference;
    }

    @Override
    public void run() {
        // Pushes the shared slider value and white point into the settings panel, black first.
        ImageViewerState.ddpSettings.blackPoint.setValue(ImageViewerState.sliderValue);
        ImageViewerState.ddpSettings.setWhitePoint(ImageViewerState.whitePoint);
    }
}
