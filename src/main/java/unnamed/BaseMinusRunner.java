/*
 * Runs on the event dispatch thread and asks the owning ControlPanel to coarsen its base step,
 * passing true.
 */
package unnamed;

class BaseMinusRunner implements Runnable {
    final BaseMinusListener listener;

    BaseMinusRunner(final BaseMinusListener reference) {
        this.listener = reference;
    }

    @Override
    public void run() {
        listener.owner.coarsenBaseStep(true);
    }
}
