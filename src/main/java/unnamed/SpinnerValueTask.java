/*
 * When run, writes sliderValue into the settings panel's blackPoint control and afterwards hands
 * whitePoint to setWhitePoint.
 */
package unnamed;

class SpinnerValueTask implements Runnable {
    final PreviewStretchWorker owner;

    SpinnerValueTask(final PreviewStretchWorker reference) {
        this.owner = reference;
    }

    @Override
    public void run() {
        PreviewStretchWorker.ddpSettings.blackPoint.setValue(PreviewStretchWorker.sliderValue);

        PreviewStretchWorker.ddpSettings.setWhitePoint(PreviewStretchWorker.whitePoint);
    }
}
