/*
 * Copies the shared static basePedestal from PreviewStretchWorker into the ddpSettings panel's
 * base pedestal setting.
 */
package unnamed;

class BasePedestalSyncTask implements Runnable {

    final PreviewStretchWorker stack;

    BasePedestalSyncTask(PreviewStretchWorker stack) {
        this.stack = stack;
    }

    @Override
    public void run() {
        PreviewStretchWorker.ddpSettings.setBasePedestal(PreviewStretchWorker.basePedestal);
    }
}
