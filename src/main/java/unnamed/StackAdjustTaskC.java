package unnamed;

/**
 * Pushes the worker's static black point into the settings panel.
 */
class StackAdjustTaskC implements Runnable {

    final PreviewStretchWorker stack;

    StackAdjustTaskC(PreviewStretchWorker stack) {
        this.stack = stack;
    }

    @Override
    public void run() {
        PreviewStretchWorker.ddpSettings.setBlackPoint(PreviewStretchWorker.blackPoint);
    }
}
