/*
 * Sets the ddpSettings panel's black point from PreviewStretchWorker's shared static blackPoint
 * value.
 */
package unnamed;

class TaggedFrameBlackPointSyncTask implements Runnable {

    final PreviewStretchWorker stack;

    TaggedFrameBlackPointSyncTask(PreviewStretchWorker stack) {
        this.stack = stack;
    }

    @Override
    public void run() {
        PreviewStretchWorker.ddpSettings.setBlackPoint(PreviewStretchWorker.blackPoint);
    }
}
