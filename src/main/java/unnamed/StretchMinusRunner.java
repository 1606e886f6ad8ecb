/*
 * Runs on the event dispatch thread and calls coarsenStretchStep(true) on the ControlPanel held by
 * its listener.
 */
package unnamed;

class StretchMinusRunner implements Runnable {
    final StretchMinusListener listener;

    StretchMinusRunner(final StretchMinusListener reference) {
        this.listener = reference;
    }

    @Override
    public void run() {
        listener.owner.coarsenStretchStep(true);
    }
}
