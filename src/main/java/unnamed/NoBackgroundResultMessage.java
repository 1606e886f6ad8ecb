/*
 * Appends a prompt to the shared output area asking the user to run the background calculation.
 */
package unnamed;

class NoBackgroundResultMessage implements Runnable {

    final TaskPanel owner;

    NoBackgroundResultMessage(TaskPanel owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        TaskPanel.outputArea.append("please click on calculate to calibrate background" + System.lineSeparator());
    }
}
