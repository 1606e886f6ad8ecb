/*
 * Calls the owner's releaseResources on whichever thread runs it.
 */
package unnamed;

class ResetModelRunnable implements Runnable {

    final TaskPanel owner;

    ResetModelRunnable(TaskPanel owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.releaseResources();
    }
}
