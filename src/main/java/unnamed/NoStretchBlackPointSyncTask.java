package unnamed;

/**
 * Pushes the worker's static black point into the settings panel.
 */
class NoStretchBlackPointSyncTask implements Runnable {

    final PreviewStretchWorker stack;

    NoStretchBlackPointSyncTask(PreviewStretchWorker stack) {
        this.stack = stack;
    }

    @Override
    public void run() {
        // Both fields are static, so this copies whichever black point was stored last.
        PreviewStretchWorker.ddpSettings.setBlackPoint(PreviewStretchWorker.blackPoint);
    }
}
