/*
 * When run, pushes the static PreviewStretchWorker.blackPoint value into the DDP settings panel
 * through setBlackPoint.
 */
package unnamed;

class PanelRedrawTask implements Runnable {
    final PreviewStretchWorker owner;

    PanelRedrawTask(final PreviewStretchWorker reference) {
        this.owner = reference;
    }

    @Override
    public void run() {
        PreviewStretchWorker.ddpSettings.setBlackPoint(PreviewStretchWorker.blackPoint);
    }
}
