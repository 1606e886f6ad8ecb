/*
 * Stores the background-selector start notice in the static TaskPanel.sharedMessage, replacing
 * earlier text, and appends it to the shared output area.
 */
package unnamed;

class AreaSelectionReadyMessage implements Runnable {

    final TaskPanel owner;

    AreaSelectionReadyMessage(TaskPanel owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        TaskPanel.sharedMessage
                = "starting interactive background selector..." + System.lineSeparator();
        TaskPanel.outputArea.append(TaskPanel.sharedMessage);
    }
}
