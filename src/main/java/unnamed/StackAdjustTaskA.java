package unnamed;

/**
 * Pushes the worker's static black point into the settings panel.
 */
class StackAdjustTaskA implements Runnable {

    final PreviewStretchWorker stack;

    StackAdjustTaskA(PreviewStretchWorker stack) {
        this.stack = stack;
    }

    @Override
    public void run() {
        PreviewStretchWorker.ddpSettings.setBlackPoint(PreviewStretchWorker.blackPoint);
    }
}
