/*
 * Runnable that calls coarsenBlackPointStep(true) on the owner of the given
 * BlackPointMinusListener when run.
 */
package unnamed;

class BlackPointMinusRunner implements Runnable {
    final BlackPointMinusListener listener;

    BlackPointMinusRunner(final BlackPointMinusListener reference) {
        this.listener = reference;
    }

    @Override
    public void run() {
        listener.owner.coarsenBlackPointStep(true);
    }
}
