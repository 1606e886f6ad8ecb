package unnamed;

class SaveActionTask implements Runnable {
    final SaveActionListener listener;

    SaveActionTask(final SaveActionListener reference) {
        this.listener = reference;
    }

    @Override
    public void run() {
        listener.owner.save(true);
    }
}
