/*
 * Copies the shared sliderValue into the settings panel's blackPoint control, then passes the
 * shared whitePoint to setWhitePoint, in that order.
 */
package unnamed;

class SpinnerResetTask implements Runnable {
    final PreviewStretchWorker owner;

    SpinnerResetTask(final PreviewStretchWorker reference) {
        this.owner = reference;
    }

    @Override
    public void run() {
        PreviewStretchWorker.ddpSettings.blackPoint.setValue(PreviewStretchWorker.sliderValue);
        PreviewStretchWorker.ddpSettings.setWhitePoint(PreviewStretchWorker.whitePoint);
    }
}
