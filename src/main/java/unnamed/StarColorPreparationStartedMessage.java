/*
 * Builds a three-line notice naming owner.sourceName, stores it in the static
 * TaskPanel.sharedMessage, replacing earlier text, and appends it to the shared output area.
 */
package unnamed;

class StarColorPreparationStartedMessage implements Runnable {

    final TaskPanel owner;

    StarColorPreparationStartedMessage(TaskPanel owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        TaskPanel.sharedMessage
                = "Cloning and forwarding " + System.lineSeparator()
                + owner.sourceName + System.lineSeparator()
                + " to image viewer..." + System.lineSeparator();
        TaskPanel.outputArea.append(TaskPanel.sharedMessage);
    }
}//class StarColorPreparationStartedMessage
