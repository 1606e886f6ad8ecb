package unnamed;

/**
 * Appends a prompt to create a model.
 */
class PromptCreateModelLogger implements Runnable {

    final TaskPanel owner;

    PromptCreateModelLogger(TaskPanel owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        TaskPanel.outputArea.append("please click on calculate to create a model" + System.lineSeparator());
    }
}
