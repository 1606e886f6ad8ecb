package unnamed;

class StretchActionTask implements Runnable {
    final StretchActionListener listener;

    StretchActionTask(final StretchActionListener reference) {
        this.listener = reference;
    }

    @Override
    public void run() {
        // Runs the owner's stretch with true as its flag.
        listener.owner.stretch(true);
    }
}
