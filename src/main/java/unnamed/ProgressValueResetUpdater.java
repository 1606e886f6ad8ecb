package unnamed;

//updates the slider and white point of the settings panel
class ProgressValueResetUpdater implements Runnable {

    /**
     * The stored worker is not used by run.
     */
    final PreviewStretchWorker stack;

    ProgressValueResetUpdater(PreviewStretchWorker stack) {
        this.stack = stack;
    }

    @Override
    public void run() {
        // Slider is set before the white point, matching the other updaters.
        PreviewStretchWorker.ddpSettings.ddpSlider.setValue(PreviewStretchWorker.sliderValue);
        PreviewStretchWorker.ddpSettings.setWhitePoint(PreviewStretchWorker.whitePoint);
    }
}
