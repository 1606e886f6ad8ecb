package unnamed;

class ResetActionTask implements Runnable {
    final ResetActionListener listener;

    ResetActionTask(final ResetActionListener reference) {
        this.listener = reference;
    }

    @Override
    public void run() {
        // Runs the owner's reset with true as its flag.
        listener.owner.reset(true);
    }
}
