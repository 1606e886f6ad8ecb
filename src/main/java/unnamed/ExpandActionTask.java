package unnamed;

class ExpandActionTask implements Runnable {
    final ExpandActionListener listener;

    ExpandActionTask(final ExpandActionListener reference) {
        this.listener = reference;
    }

    @Override
    public void run() {
        // Runs the owner's expand with true as its flag.
        listener.owner.expand(true);
    }
}
