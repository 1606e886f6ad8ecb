package unnamed;

class ApplyActionTask implements Runnable {
    final ApplyActionListener listener;

    ApplyActionTask(final ApplyActionListener reference) {
        this.listener = reference;
    }

    @Override
    public void run() {
        listener.owner.apply(true);
    }
}
