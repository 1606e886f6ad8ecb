/*
 * Stores the star-region selector start notice in the static TaskPanel.sharedMessage, replacing
 * earlier text, and appends it to the shared output area.
 */
package unnamed;

class StarColorSelectionReadyMessage implements Runnable {

    final TaskPanel owner;

    StarColorSelectionReadyMessage(TaskPanel owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        TaskPanel.sharedMessage
                = "starting interactive star region selector..." + System.lineSeparator();
        TaskPanel.outputArea.append(TaskPanel.sharedMessage);
    }
}
