/*
 * Copies the shared static stretchParam from PreviewStretchWorker into the ddpSettings panel's
 * stretch parameter.
 */
package unnamed;

class StretchParamSyncTask implements Runnable {

    final PreviewStretchWorker stack;

    StretchParamSyncTask(PreviewStretchWorker stack) {
        this.stack = stack;
    }

    @Override
    public void run() {
        PreviewStretchWorker.ddpSettings.setStretchParam(PreviewStretchWorker.stretchParam);
    }
}
