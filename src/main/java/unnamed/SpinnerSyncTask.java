/*
 * Sets the panel's blackPoint control to PreviewStretchWorker.sliderValue and then applies the
 * static whitePoint through setWhitePoint.
 */
package unnamed;

class SpinnerSyncTask implements Runnable {
    final PreviewStretchWorker owner;

    SpinnerSyncTask(final PreviewStretchWorker reference) {
        this.owner = reference;
    }

    @Override
    public void run() {
        PreviewStretchWorker.ddpSettings.blackPoint.setValue(PreviewStretchWorker.sliderValue);
        PreviewStretchWorker.ddpSettings.setWhitePoint(PreviewStretchWorker.whitePoint);
    }
}
