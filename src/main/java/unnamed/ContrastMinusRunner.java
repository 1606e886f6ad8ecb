/*
 * Runs on the event dispatch thread and calls coarsenContrastStep(true) on the ControlPanel
 * reached through its listener.
 */
package unnamed;

class ContrastMinusRunner implements Runnable {
    final ContrastMinusListener listener;

    ContrastMinusRunner(final ContrastMinusListener reference) {
        this.listener = reference;
    }

    @Override
    public void run() {
        listener.owner.coarsenContrastStep(true);
    }
}
