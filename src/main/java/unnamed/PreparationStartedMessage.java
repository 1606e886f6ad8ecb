/*
 * Builds a three-line notice naming owner.sourceName, stores it in the static
 * TaskPanel.sharedMessage, replacing earlier text, and appends it to the shared output area.
 */
package unnamed;

class PreparationStartedMessage implements Runnable {

    final TaskPanel owner;

    PreparationStartedMessage(TaskPanel owner) {
        this.owner = owner;
    }

    @Override
    public void run() { //logger for background calibration
        TaskPanel.sharedMessage
                = "neutralizing background of image " + System.lineSeparator()
                + owner.sourceName + System.lineSeparator()
                + "and forwarding to image viewer..." + System.lineSeparator();
        TaskPanel.outputArea.append(TaskPanel.sharedMessage);
    }
}
