package unnamed;

/**
 * Runs on the event dispatch thread and calls coarsenWhitePointStep(true) on the ControlPanel
 * reached through its listener.
 */
class WhitePointMinusRunner implements Runnable {
    final WhitePointMinusListener listener;

    WhitePointMinusRunner(final WhitePointMinusListener reference) {
        this.listener = reference;
    }

    @Override
    public void run() {
        listener.owner.coarsenWhitePointStep(true);
    }
}
