/*
 * Pushes PreviewStretchWorker's shared sliderValue into the settings slider, then its whitePoint
 * into the settings panel.
 */
package unnamed;

class ProgressValueUpdater implements Runnable {

    final PreviewStretchWorker stack;

    ProgressValueUpdater(PreviewStretchWorker stack) {
        this.stack = stack;
    }

    @Override
    public void run() {
        PreviewStretchWorker.ddpSettings.ddpSlider.setValue(PreviewStretchWorker.sliderValue);
        PreviewStretchWorker.ddpSettings.setWhitePoint(PreviewStretchWorker.whitePoint);
    }
}
