/*
 * Copies the shared static blackPoint from PreviewStretchWorker into the ddpSettings panel's black
 * point.
 */
package unnamed;

class AutoDdpBlackPointSyncTask implements Runnable {

    final PreviewStretchWorker stack;

    AutoDdpBlackPointSyncTask(PreviewStretchWorker stack) {
        this.stack = stack;
    }

    @Override
    public void run() {
        PreviewStretchWorker.ddpSettings.setBlackPoint(PreviewStretchWorker.blackPoint);
    }
}
